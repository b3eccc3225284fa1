// Stand-in of the host platform's interface kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
