// Stand-in of the host platform's class kd.bos.operationcollect.CollectInfo: one telemetry entry.
package kd.bos.operationcollect;

import java.util.Map;

public class CollectInfo {
    private String businessScene;
    private Map<String, String> data;

    public String getBusinessScene() {
        return businessScene;
    }

    public void setBusinessScene(String businessScene) {
        this.businessScene = businessScene;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
