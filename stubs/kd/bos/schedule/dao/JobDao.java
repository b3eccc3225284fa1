// Stand-in of the host scheduler's job DAO over sch_job: a job with its task class and parameters.
package kd.bos.schedule.dao;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Store;

public class JobDao {
    @SuppressWarnings("unchecked")
    public JobInfo get(String jobId) {
        DynamicObject job = Store.loadSingle(jobId, "sch_job");
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        JobInfo info = new JobInfo();
        info.setId(jobId);
        info.setNumber(job.getString("number"));
        info.setTaskClassname(job.getString("classname"));
        String params = job.getString("params");
        info.setParams(params == null || params.isEmpty() ? new HashMap<>() : (Map<String, Object>) JSON.parseObject(params, Map.class));
        DynamicObject user = job.getDynamicObject("runbyuser");
        info.setRunByUserId(user == null ? null : String.valueOf(user.getPkValue()));
        return info;
    }
}
