/*
 * Holds a status, message and ad time, each empty by default, and a list of Content entries, each
 * with a name, link and code.
 */
package com.braratec.video;

import java.util.ArrayList;

public class VideoItem {
    public String status = "";
    public String message = "";
    public String adtime = "";

    public ArrayList<Content> content;

    public VideoItem(){
        content = new ArrayList<>();
    }

    public class Content{
        public String name = "";
        public String link = "";
        public String code = "";
    }
}
