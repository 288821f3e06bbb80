package wbon.live.instant.saver.modal;

/**
 * One image or video of a fetched post, with the values that DownloadTask also writes to the
 * "post" table. thumbnail holds "multiple" for the items of a sidecar or related media.
 */
public class PostInstaModel {

    private String profile_pic_url;
    private String video_url;
    private String thumbnail;
    private String caption;
    private String username;
    private String full_name;
    private String is_video;
    private String display_url;
    private String link;
    private String timestamp;

    public PostInstaModel(String profile_pic_url, String video_url, String thumbnail, String caption, String username,
                          String full_name, String is_video, String display_url, String link, String timestamp) {
        this.profile_pic_url = profile_pic_url;
        this.video_url = video_url;
        this.thumbnail = thumbnail;
        this.caption = caption;
        this.username = username;
        this.full_name = full_name;
        this.is_video = is_video;
        this.display_url = display_url;
        this.link = link;
        this.timestamp = timestamp;
    }

    public String getIs_video() {
        return this.is_video;
    }

    public String getVideo_url() {
        return this.video_url;
    }

    public String getDisplay_url() {
        return this.display_url;
    }
}
