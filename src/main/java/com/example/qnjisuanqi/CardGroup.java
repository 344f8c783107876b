/*
 * Holds card strings with a type variant and a long value. Only the plain list is translated when
 * read.
 */
package com.example.qnjisuanqi;

import java.util.ArrayList;
import java.util.List;

public class CardGroup {

    private List<String> realNumbers;
    private List<String> realNumbersWithType;
    private long t;

    /**
     * Builds a new list on each call: "D" becomes 大, "X" becomes 小, "T" becomes 10, nulls are
     * skipped and other entries pass through. An unset list gives an empty list, never null.
     */
    public List<String> getRealNumbers() {
        List<String> list= new ArrayList<>();
        if(realNumbers==null){
            return list;
        }
        for(String item:realNumbers){
            if(item==null)continue;
            switch (item){
                case "D":
                    list.add("大");
                    break;
                case "X":
                    list.add("小");
                    break;
                case "T":
                    list.add("10");
                    break;
                default:
                    list.add(item);
                    break;
            }
        }
        return list;
    }

    public void setRealNumbers(List<String> realNumbers) {
        this.realNumbers = realNumbers;
    }

    /**
     * Returned as stored, without translation, and may be null.
     */
    public List<String> getRealNumbersWithType() {
        return realNumbersWithType;
    }

    public void setRealNumbersWithType(List<String> realNumbersWithType) {
        this.realNumbersWithType = realNumbersWithType;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }
}
