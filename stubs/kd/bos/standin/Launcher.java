// Part of the stand-in host: the stand-in of the platform's client. It starts the stand-in host,
// opens the form named on its command line (with a record's primary key, in edit status; or
// "list ENTITY" for a list), prints
// what the form shows, then takes typed commands from standard input, one a line (see "help").
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsService;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.schedule.server.ScheduleService;

public final class Launcher {
    private static final String HELP = String.join("\n",
            "commands:",
            "  set FIELD VALUE        set a field (VALUE null clears it)",
            "  setrow FIELD ROW VALUE set a field of an entry row",
            "  click KEY              click a button or other control",
            "  item KEY               click a toolbar item (and run its operation)",
            "  op KEY                 run an operation (save, delete, new, ...)",
            "  yes | no               answer the confirmation shown",
            "  model                  show the form's fields and states",
            "  open FORM [PK] [K=V ...] open a form (a saved record in edit status; custom parameters, {JSON} for a map)",
            "  list ENTITY [K=V ...]  open the list of an entity (custom parameters; plugin=CLASS adds a list plug-in)",
            "  node ID                pick a node of the tree list's tree",
            "  select ROW [ROW ...]   select list (or report) rows by index",
            "  f7 FIELD [PK]          open a basedata field's lookup (and pick the record PK)",
            "  filter GRID FIELD OP V add a filter row (OP =, !=, >, >=, <, <=, like, between \"A,B\")",
            "  query                  run the report's query on its filter",
            "  link FIELD ROW         click the hyperlink of a field in a row (list, entry or report)",
            "  row ENTRY N            click row N of an entry's grid (selects and focuses it)",
            "  tab KEY                pick a tab page",
            "  upgrade CLASS          run an upgrade service (class name, or its simple name)",
            "  tick                   poll the form's progress bars once",
            "  step N                 click step N of the form's wizard",
            "  tasks                  run the sharding task executor once (enable and reset tasks too)",
            "  code KEY TEXT          type the text of a code editor",
            "  wait SECONDS           let the host's threads and timers run",
            "  group N                pick row N of a grouping report's groups",
            "  timer                  fire the host's timer tasks once",
            "  task CLASS [K=V ...]   run a scheduled task (class name, or its simple name)",
            "  algox NAME [REGION] [fail] run an algox job in a region to its end (or to a failure)",
            "  schedule PLAN_ID       fire a schedule plan as the scheduler does at its time",
            "  close                  close the form in front",
            "  collect                run the host's data collection and print its maps",
            "  sql STATEMENT          run a line of SQL on the stand-in database",
            "  sqlon ROUTE STATEMENT  run a line of SQL on the database of a route (e.g. the business database bizdb1)",
            "  dts                    let the data-transfer service run its pending syncs once",
            "  help | quit");

    private final PrintStream out;

    private Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            // the launcher prints what the forms show; the log shows only errors unless asked
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Launcher launcher = new Launcher(out);
        Host.start();
        if (args.length > 0) {
            launcher.run(("list".equals(args[0]) ? "" : "open ") + String.join(" ", args));
        } else {
            out.println(HELP);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty()) {
                out.println("> " + line.trim());
                launcher.run(line.trim());
            }
        }
        // the host's scheduler threads are not daemons
        System.exit(0);
    }

    /** Runs one command and prints what it changed. */
    void run(String line) {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        BaseView view = BaseView.current();
        try {
            switch (w[0]) {
                case "open": {
                    String[] a = rest.split("\\s+");
                    Object pk = null;
                    Map<String, Object> custom = new java.util.LinkedHashMap<>();
                    for (int i = 1; i < a.length; i++) {
                        if (a[i].contains("=")) {
                            String v = a[i].substring(a[i].indexOf('=') + 1);
                            // a value in braces is a JSON object, as a parent form hands a map
                            custom.put(a[i].substring(0, a[i].indexOf('=')), v.startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(v) : param(v));
                        } else {
                            pk = a[i];
                        }
                    }
                    BaseView opened = BaseView.open(a[0], pk, custom);
                    flush();
                    if (opened != null) {
                        print(opened.describe());
                    }
                    return;
                }
                case "list": {
                    String[] a = rest.split("\\s+");
                    ListShowParameter param = new ListShowParameter();
                    param.setBillFormId(a[0]);
                    for (int i = 1; i < a.length; i++) {
                        String key = a[i].substring(0, a[i].indexOf('='));
                        if ("plugin".equals(key)) {
                            param.addCustPlugin(a[i].substring(a[i].indexOf('=') + 1));
                        } else {
                            param.setCustomParam(key, param(a[i].substring(a[i].indexOf('=') + 1)));
                        }
                    }
                    BaseView.open(param, null);
                    break;
                }
                case "node":
                    ((ListView) front(view)).focusNode(rest);
                    break;
                case "select": {
                    String[] a = rest.split("\\s+");
                    int[] rows = new int[a.length];
                    for (int i = 0; i < a.length; i++) {
                        rows[i] = Integer.parseInt(a[i]);
                    }
                    front(view).selectRows(rows);
                    break;
                }
                case "f7": {
                    String[] a = rest.split("\\s+");
                    front(view).f7(a[0], a.length > 1 ? a[1] : null);
                    break;
                }
                case "filter": {
                    String[] a = rest.split("\\s+", 4);
                    ((FilterGrid) front(view).getControl(a[0])).addRow(a[1], a[2], a.length > 3 ? a[3] : null);
                    break;
                }
                case "query":
                    ((ReportView) front(view)).query();
                    break;
                case "link": {
                    String[] a = rest.split("\\s+");
                    front(view).link(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                    break;
                }
                case "row": {
                    String[] a = rest.split("\\s+");
                    front(view).rowClick(a[0], Integer.parseInt(a[1]));
                    break;
                }
                case "tab":
                    front(view).selectTab(rest);
                    break;
                case "upgrade":
                    out.println(Host.upgrade(rest));
                    break;
                case "tick":
                    front(view).tick();
                    break;
                case "step":
                    front(view).clickStep(Integer.parseInt(rest.trim()));
                    break;
                case "tasks":
                    ShardTasks.runOnce();
                    ShardTaskService.get().runTasks();
                    break;
                case "code": {
                    String[] a = rest.split("\\s+", 2);
                    ((CodeEdit) front(view).getControl(a[0])).setText(a.length > 1 ? a[1] : "");
                    break;
                }
                case "wait":
                    try {
                        Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                case "group":
                    ((ReportView) front(view)).pickGroup(Integer.parseInt(rest.trim()));
                    break;
                case "timer":
                    Host.fireTimers();
                    break;
                case "task": {
                    String[] a = rest.split("\\s+");
                    Map<String, Object> params = new java.util.LinkedHashMap<>();
                    for (int i = 1; i < a.length; i++) {
                        params.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
                    }
                    Host.runTask(a[0], params);
                    break;
                }
                case "algox": {
                    String[] a = rest.split("\\s+");
                    boolean fail = "fail".equals(a[a.length - 1]);
                    AlgoxJobs.run(a[0], a.length > (fail ? 2 : 1) ? a[1] : null, fail);
                    break;
                }
                case "set": {
                    String[] a = rest.split("\\s+", 2);
                    front(view).getModel().setValue(a[0], value(a.length > 1 ? a[1] : null));
                    break;
                }
                case "setrow": {
                    String[] a = rest.split("\\s+", 3);
                    front(view).getModel().setValue(a[0], value(a.length > 2 ? a[2] : null), Integer.parseInt(a[1]));
                    break;
                }
                case "click":
                    front(view).click(rest);
                    break;
                case "item":
                    front(view).clickItem(rest);
                    break;
                case "op":
                    front(view).invokeOperation(rest);
                    break;
                case "yes":
                case "no":
                    front(view).answer("yes".equals(w[0]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                    break;
                case "model":
                    print(front(view).describe());
                    break;
                case "close":
                    front(view).close();
                    break;
                case "collect":
                    for (Map<String, Object> map : Host.collectData()) {
                        out.println(map);
                    }
                    break;
                case "sql":
                    sql(DBRoute.basedata, rest);
                    break;
                case "sqlon": {
                    String[] a = rest.split("\\s+", 2);
                    sql(DBRoute.of(a[0]), a[1]);
                    break;
                }
                case "dts":
                    DtsService.runOnce();
                    break;
                case "schedule":
                    ScheduleService.getInstance().firePlan(rest);
                    break;
                case "help":
                    out.println(HELP);
                    break;
                default:
                    out.println("unknown command " + w[0] + "; type help");
            }
            // the jobs a command dispatched run once it has finished, as the scheduler takes them
            ScheduleService.getInstance().runDispatched();
        } catch (RuntimeException e) {
            flush();
            out.println("failed: " + e);
        }
        flush();
    }

    private static BaseView front(BaseView view) {
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    /** A custom parameter's value: digits only are a Long (as the platform passes ids), else the text. */
    private static Object param(String text) {
        return text.matches("\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    private static Object value(String text) {
        return text == null || "null".equals(text) ? null : text;
    }

    private void sql(DBRoute route, String statement) {
        if (statement.trim().toLowerCase().startsWith("select")) {
            try (DataSet ds = DB.queryDataSet("launcher", route, statement)) {
                out.println(String.join(" | ", ds.getRowMeta().getFieldNames()));
                for (Row row : ds) {
                    Object[] values = new Object[ds.getRowMeta().getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = BaseView.text(row.get(i));
                    }
                    out.println(Arrays.toString(values));
                }
            }
        } else {
            out.println(DB.update(route, statement, null) + " rows");
        }
    }

    private void flush() {
        print(Journal.take());
    }

    private void print(List<String> lines) {
        for (String l : lines) {
            out.println(l);
        }
    }
}
