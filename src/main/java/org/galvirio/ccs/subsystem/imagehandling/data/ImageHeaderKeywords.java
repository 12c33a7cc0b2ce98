package org.galvirio.ccs.subsystem.imagehandling.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Header keywords of an image, by name, as an agent publishes them for the image's files. */
public class ImageHeaderKeywords implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, Serializable> keywords;

    public ImageHeaderKeywords(Map<String, Serializable> keywords) {
        this.keywords = new LinkedHashMap<>(keywords);
    }

    public Map<String, Serializable> getKeywords() {
        return keywords;
    }

    @Override
    public String toString() {
        return "ImageHeaderKeywords" + keywords;
    }
}
