/*
 * Holds two picture strings, highpic and lowpic, with a long lastmodifytime. Unlike the other
 * BaseData models here, it adds no CREATOR or writeToParcel of its own.
 */
package com.sina.sinareader.common.model;

public class LaunchBackground extends BaseData {
    private static final long serialVersionUID = 1L;
    
    public String highpic;
    public String lowpic;
    public long lastmodifytime;
    
    public String getHighpic() {
        return highpic;
    }
    public void setHighpic(String highpic) {
        this.highpic = highpic;
    }
    public String getLowpic() {
        return lowpic;
    }
    public void setLowpic(String lowpic) {
        this.lowpic = lowpic;
    }
    public long getLastmodifytime() {
        return lastmodifytime;
    }
    public void setLastmodifytime(long lastmodifytime) {
        this.lastmodifytime = lastmodifytime;
    }
    
}
