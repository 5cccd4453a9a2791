/*
 * Holds one photo album: its display name, the images grouped into it, and a count raised by one
 * as each image is added.
 */
package com.zallalin.yuliao.pic;

import java.util.List;

/**
 * 相簿
 */
public class AlbumInfo {
    public int count = 0;
    public String bucketName;
    public List<ImageInfo> images;

    @Override
    public String toString() {
        return "ImageBucket{" +
                "count=" + count +
                ", bucketName='" + bucketName + '\'' +
                ", imageList=" + images +
                '}';
    }
}
