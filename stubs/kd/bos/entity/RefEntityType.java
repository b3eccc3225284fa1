// Stand-in of the host platform's class kd.bos.entity.RefEntityType: the type of a referenced record,
// as a basedata field's value carries it, with the property that holds its number.
package kd.bos.entity;

public class RefEntityType extends EntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
