/*
 * Holds what is known about one local video file: its path, name, thumbnail path, duration and a
 * selected flag. VideoAdapter reads the path to load the thumbnail and the duration for its label,
 * and it flips the flag as the user taps. Being Serializable lets instances be passed in an Intent
 * or Bundle.
 */
package com.zallalin.yuliao.activity.show.media;

import java.io.Serializable;

public class VideoFileInfo implements Serializable {
    private int fileId;
    private String filePath;
    private String fileName;
    private String thumbPath;
    /**
     * Starts false; VideoAdapter reads it on each bind to show or hide the selected marker.
     */
    private boolean selected = false;
    /**
     * In milliseconds, since VideoAdapter divides it by 1000 before formatting.
     */
    private long duration;

    public String getFilePath () {
        return filePath;
    }

    public void setFilePath (String filePath) {
        this.filePath = filePath;
    }

    public String getFileName () {
        return fileName;
    }

    public void setFileName (String fileName) {
        this.fileName = fileName;
    }

    /**
     * 文件是否被选中
     */
    public void setSelected (boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected () {
        return selected;
    }

    public void setThumbPath (String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPath () {
        return thumbPath;
    }

    public void setDuration (long duration) {
        this.duration = duration;
    }

    public long getDuration () {
        return duration;
    }

    @Override
    public String toString() {
        // Puts every field, including fileId, on one line for logging.
        return "TCVideoFileInfo{" +
                "fileId=" + fileId +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", thumbPath='" + thumbPath + '\'' +
                ", isSelected=" + selected +
                ", duration=" + duration +
                '}';
    }
}
