package org.galvirio.ccs.utilities.image;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The images of one readout, one per amplifier, with the metadata of the whole set. Metadata are
 * grouped by namespace: each namespace maps header keywords to their values.
 */
public class ImageSet {

    private final Map<String, Map<String, Object>> metaData;
    private final List<Image> images;

    public ImageSet(Map<String, Map<String, Object>> metaData, List<Image> images) {
        this.metaData = metaData;
        this.images = Collections.unmodifiableList(images);
    }

    public Map<String, Map<String, Object>> getMetaData() {
        return metaData;
    }

    public List<Image> getImages() {
        return images;
    }

    /** One amplifier's pixels, row after row, and their metadata. */
    public static class Image {

        private final int width, height;
        private final int[] data;
        private final Map<String, Map<String, Object>> metaData;

        public Image(int width, int height, int[] data, Map<String, Map<String, Object>> metaData) {
            this.width = width;
            this.height = height;
            this.data = data;
            this.metaData = metaData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int[] getData() {
            return data;
        }

        public Map<String, Map<String, Object>> getMetaData() {
            return metaData;
        }
    }
}
