package es.zenravia.daga.model;

/**
 * One row of the home summary: the newest reading of one record type (DGRecord.DEV_*), its date in
 * millis, the reading as HTML text and an optional advice line.
 */
public class HomeRecyclerItem {

    private int dataType;
    private long date;
    private String content;
    private String advice;

    public HomeRecyclerItem(int dataType, long date, String content, String advice) {
        this.dataType = dataType;
        this.date = date;
        this.content = content;
        this.advice = advice;
    }

    public int getDataType() {
        return dataType;
    }

    public long getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public String getAdvice() {
        return advice;
    }
}
