// Stand-in of the host platform's class kd.bos.service.TimeService: the system time.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
