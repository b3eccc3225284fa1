/*
 * Exercises the job-instance list cbs_algox_jobinst end to end. Jobs run through the host are
 * recorded with their end state and monitor details. The list's view action and jobname link
 * either open a job's detail page or report that it is gone. The retention task deletes rows by
 * start time against the savedays parameter. Each test starts the host first, and tearDown empties
 * the job table and the app parameter table so that rows and the parameter do not carry over
 * between tests.
 */
package kd.bos.cbs.plugin.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.AlgoxJobs;
import kd.bos.standin.Host;

class AlgoxJobinstListPluginTest {
    static final String LIST = "cbs_algox_jobinst";

    @AfterEach
    void tearDown() {
        DB.update(DBRoute.basedata, "delete from T_CBS_ALGOX_JOBINST", null);
        DB.update(DBRoute.basedata, "delete from t_bas_app_param", null);
    }

    /**
     * Reads one list row by jobid, or null when none matches. The retention test's assertNull
     * checks depend on that null.
     */
    static DynamicObject row(String jobId) {
        return QueryServiceHelper.queryOne(LIST, "jobname, jobtype, operator, status, starttime, endtime, duration, jobdetails",
                new QFilter[]{new QFilter("jobid", "=", jobId)});
    }

    @Test
    void aJobIsTrackedFromItsStartToItsEndWithTheMonitorsDetails() {
        Host.start();
        String name = "kd.bos.demo.AJobNameOfMoreThanFortyCharactersInAll";
        String done = AlgoxJobs.run(name, "east", false);
        DynamicObject finished = row(done);
        // The stored name is the last 40 characters. This 50-character name loses its first 10.
        assertEquals(name.substring(name.length() - 40), finished.getString("jobname"));
        assertEquals("east", finished.getString("jobtype"));
        assertEquals("administrator", finished.getString("operator"));
        // Status 0 is the finished run; the failing run below gets 1.
        assertEquals(0, ((Number) finished.get("status")).intValue());
        long duration = ((Number) finished.get("duration")).longValue();
        // Duration is end minus start, in milliseconds.
        assertEquals(((java.util.Date) finished.get("endtime")).getTime() - ((java.util.Date) finished.get("starttime")).getTime(), duration);
        JSONObject details = JSON.parseObject(finished.getString("jobdetails"));
        // jobdetails is a JSON object keyed by monitor paths, and each value is itself JSON text.
        // The job's own path reports FINISHED.
        assertEquals("FINISHED", JSON.parseObject(details.getString("/jobs/" + done)).getString("state"));
        // A finished run is expected to carry seven detail entries.
        assertEquals(7, details.size());

        // With true as the third argument the run fails: status 1, and the failure text appears
        // under the job's exceptions path.
        String failed = AlgoxJobs.run("failing", null, true);
        assertEquals(1, ((Number) row(failed).get("status")).intValue());
        assertTrue(JSON.parseObject(row(failed).getString("jobdetails")).getString("/jobs/" + failed + "/exceptions").contains("the job failed"));
    }

    @Test
    void theListOpensTheDetailPageOfAJobTheClusterStillKnows() {
        Host.start();
        String job = AlgoxJobs.run("viewed", "east", false);
        // A second row for a job id the cluster does not know, with an empty type.
        DB.update(DBRoute.basedata, "insert into T_CBS_ALGOX_JOBINST (fid, fjobid, fjobname, fjobtype, fstatus, fstarttime) values (1, 'gone', 'old', '', 0, ?)",
                new Object[]{new java.util.Date()});
        ListView list = (ListView) BaseView.openList(LIST);
        list.clickItem("view");
        // Viewing with no row selected only shows a prompt.
        assertTrue(list.getMessages().contains("请选择一个任务。"));

        // Finds the index of the real job rather than assuming a row order; the unknown job is
        // then at 1 - viewed.
        int viewed = list.getBillList().getRows().get(0).getString("jobid").equals(job) ? 0 : 1;
        list.selectRows(viewed);
        list.clickItem("view");
        assertEquals("url", last(list).substring(0, 3));
        // The address takes its region from the job type east and ends with the job's path.
        assertTrue(last(list).endsWith("/ierp/cbs/rt/ax/index?region=east&&server=/ierp/cbs/rt/ax/proxy3/cyh/cbs/algoxfp/#/jobs/" + job));

        // The jobname link on the unknown job ends in the message that its details can no longer
        // be found.
        list.link("jobname", 1 - viewed);
        assertEquals("已无法查询到任务详情。", list.getMessages().get(list.getMessages().size() - 1));
    }

    /**
     * The newest message, with "url " put in front.
     */
    static String last(BaseView view) {
        return "url " + view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void retentionDeletesTheJobsStartedBeforeTheSavedDays() {
        Host.start();
        long day = 86_400_000L;
        // Rows j0, j1 and j2 start 29, 31 and 0 days ago.
        for (int i = 0; i < 3; i++) {
            DB.update(DBRoute.basedata, "insert into T_CBS_ALGOX_JOBINST (fid, fjobid, fstatus, fstarttime) values (?, ?, 0, ?)",
                    new Object[]{i, "j" + i, new java.util.Date(System.currentTimeMillis() - (new long[]{29, 31, 0})[i] * day)});
        }
        Map<String, Object> none = Collections.emptyMap();
        // With no savedays parameter only j1, at 31 days, is deleted and j0, at 29, stays. The
        // default cutoff therefore lies between 29 and 31 days.
        Host.runTask(DeleteAlgoxJobinstTask.class.getName(), none);
        assertNull(row("j1"));
        assertEquals("j0", QueryServiceHelper.queryOne(LIST, "jobid", new QFilter[]{new QFilter("jobid", "=", "j0")}).getString("jobid"));

        // savedays 0 makes every job started before now eligible, so the remaining j0 and j2 are
        // deleted too.
        DB.update(DBRoute.basedata, "insert into t_bas_app_param (fid, fappid, forgid, fparamkey, fparamvalue) values (1, '83bfebc8000017ac', 100000, 'savedays', '0')", null);
        Host.runTask(DeleteAlgoxJobinstTask.class.getName(), none);
        assertNull(row("j0"));
        assertNull(row("j2"));
    }
}
