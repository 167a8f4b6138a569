package org.soldanex.memory.adapter;

/**
 * One row of the result list: item, value and delta (项目 / 数值 / 系数).
 */
public class ResultContent {

    private String item="";
    private String valueData="";
    private String delta="";

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getValueData() {
        return valueData;
    }

    public void setValueData(String valueData) {
        this.valueData = valueData;
    }

    public String getDelta() {
        return delta;
    }

    public void setDelta(String delta) {
        this.delta = delta;
    }
}
