/*
 * Serializable record of one image: its media id as text, file path, thumbnail path and a selected
 * flag.
 */
package com.zallalin.yuliao.pic;

import java.io.Serializable;

/**
 * 照片
 */
public class ImageInfo implements Serializable{

    public String imageId;
    public String thumbnailPath;
    public String path;
    public boolean selected = false;

}
