// Stand-in of the host platform's class kd.bos.metadata.devportal.AppMetadata: an application's
// metadata (id, number, name).
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadata {
    private final String id;
    private final String number;
    private final LocaleString name;

    public AppMetadata(String id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
