// Stand-in of the host platform's class kd.bos.url.UrlService: the web address of the platform, the
// setting domain.contextUrl (this machine by default).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }
}
