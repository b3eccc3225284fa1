/*
 * Models a date condition that is either a range (type "1") or an upper bound only (type "2"),
 * tests whether two such conditions overlap, and renders one as localized text. overlaps first
 * returns false on missing input, then checks that each side's start is not after its end, then
 * branches on the pair of types. toDesc picks a date pattern from the request language and fills a
 * resource template that reads "at least start, below end" for ranges.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * 周期
 */
public class ComboDate implements Const{

    String condiType; // 选项类型：1 区间，2 早于
    Date startDate;  // Optional
    Date endDate; // Required
    Long id;


    /**
     * Values matched against condiType; any other value makes overlaps return false and toDesc
     * describe the condition by its end date only.
     */
    private static final String TYPE_FROM_TO = "1";
    private static final String TYPE_EARLIER_THAN = "2";

    public String getComboType() {
        return condiType;
    }

    public void setComboType(String condiType) {
        this.condiType = condiType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns false for a null other or one with neither date set, and throws
     * IllegalStateException when either side has a start after its end. Ranges that only touch do
     * not overlap: [1 Jan, 1 Feb) against [1 Feb, 1 Mar) gives false because 1 Feb is not after 1
     * Feb.
     */
    public boolean overlaps(ComboDate other){

        if(other == null){
            return false;
        }

        if(other.getStartDate() == null && other.getEndDate() == null){
            return false;
        }

        if(startDate != null && startDate.after(endDate)){
            throw new IllegalStateException("StartDate must be before endDate in ComboDate.");
        }

        if(other.startDate != null && other.startDate.after(other.endDate)){
            throw new IllegalStateException("StartDate must be before endDate in other ComboDate.");
        }

        if(TYPE_FROM_TO.equals(this.getComboType()) && TYPE_FROM_TO.equals(other.getComboType())){
            if (this.getEndDate().after(other.getStartDate()) && this.getStartDate().before(other.getEndDate())) {
              return true;
            }
          } else if (TYPE_FROM_TO.equals(this.getComboType()) && TYPE_EARLIER_THAN.equals(other.getComboType())) {
            // A range overlaps an upper bound whenever the range starts strictly before that
            // bound.
            if (this.getStartDate().before(other.getEndDate())) {
              return true;
            }
          } else if (TYPE_EARLIER_THAN.equals(this.getComboType()) && TYPE_FROM_TO.equals(other.getComboType())) {
            if (this.getEndDate().after(other.getStartDate())) {
              return true;
            }
          }else if (TYPE_EARLIER_THAN.equals(this.getComboType()) && TYPE_EARLIER_THAN.equals(other.getComboType())) {
              // Two upper-bound conditions both cover every date before the earlier end, so they
              // always overlap.
              return true;
            }
        return false;
    }

    /**
     * English requests get a day-first pattern (dd/MM/yyyy); every other language gets year-first
     * (yyyy-MM-dd), both with time of day.
     */
    public String toDesc() {
        SimpleDateFormat sdf;
        Lang lang = RequestContext.get().getLang();
        if ("en".equals(lang.getLocale().getLanguage())) {
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        String formattedEndDate = sdf.format(endDate);
        String desc = "";
        // Only the range type reads startDate; every other type is rendered from the end date
        // alone.
        if (TYPE_FROM_TO.equals(condiType)) {
            String formattedStartDate = sdf.format(startDate);
            String descFormat = ResManager.loadKDString("大于等于%1$s，小于%2$s",
                    "ShardingArchiEditPlugin_2", "bos-cbs-plugin", new Object[0]);
            desc = String.format(descFormat, formattedStartDate, formattedEndDate);
        } else {
            String descFormat = ResManager.loadKDString("小于%s",
                    "ShardingArchiEditPlugin_3", "bos-cbs-plugin", new Object[0]);
            desc = String.format(descFormat, formattedEndDate);
        }
        return desc;
    }

}
