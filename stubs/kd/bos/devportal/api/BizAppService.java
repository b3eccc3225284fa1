// Stand-in of the host platform's interface kd.bos.devportal.api.BizAppService.
package kd.bos.devportal.api;

public interface BizAppService {
    String getAppIdByFormNum(String formNumber);
}
