/*
 * Holds one saved media item as a plain bean: a row id, the link's URL id, the media URL and its
 * type, plus a flag telling whether it was built from a database row.
 */
package wbon.live.instant.saver.modal;

public class InstaModel {

    private String id;
    private String url_id;
    private String item_url;
    private String item_type;
    /**
     * DataFetcher and DataFetcherIG set this to true for models built from cursor rows.
     * InstaService sets it to false on the model it fills before saving.
     */
    private boolean isFromDatabase;


    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItem_url() {
        return this.item_url;
    }
    public void setUrl_id(String url_id) {
        this.url_id = url_id;
    }
    public String getUrl_id() {
        return this.url_id;
    }

    public void setItem_url(String item_url) {
        this.item_url = item_url;
    }

    public String getItem_type() {
        return this.item_type;
    }

    public void setItem_type(String item_type) {
        this.item_type = item_type;
    }

    public boolean isFromDatabase() {
        return this.isFromDatabase;
    }

    public void setFromDatabase(boolean isFromDatabase) {
        this.isFromDatabase = isFromDatabase;
    }
}
