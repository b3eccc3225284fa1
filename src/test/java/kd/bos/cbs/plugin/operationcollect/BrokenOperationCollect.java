/*
 * Supplies three collect entries, with scenes BeforeBroken, empty and AfterBroken in that order,
 * for the collector tests.
 */
package kd.bos.cbs.plugin.operationcollect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;

/** A provider whose second entry has no business scene. */
public class BrokenOperationCollect implements CbsOperationCollectService {
    @Override
    public List<CollectInfo> collect() {
        List<CollectInfo> list = new ArrayList<>();
        // The order matters: the collector keeps the entry before the empty scene and drops the
        // one after it.
        for (String scene : new String[]{"BeforeBroken", "", "AfterBroken"}) {
            CollectInfo info = new CollectInfo();
            info.setBusinessScene(scene);
            list.add(info);
        }
        return list;
    }
}
