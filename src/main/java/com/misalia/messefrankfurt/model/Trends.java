package com.misalia.messefrankfurt.model;

import java.util.List;

/**
 * The trends of a fair, read by Gson from the trends JSON (remote or bundled): a card with title,
 * subtitle and the hall and booth of the trend area, and a tree of categories. Document and image
 * paths are resolved by the TrendLoader the trends came from.
 */
public class Trends extends AbstractBaseModel {

    public static final String TAG = "Trends";

    private String title;
    private String subtitle;
    private String hall;
    private String booth;
    private List<Category> categories;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHall() {
        return hall;
    }

    public String getBooth() {
        return booth;
    }

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public String getId() {
        return title;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    /**
     * A node of the tree. A category with a document opens it, one with images shows them as a
     * gallery; otherwise it lists its subcategories and links.
     */
    public static class Category extends AbstractBaseModel {

        private String title;
        private String description;
        private String titleImage;
        private String document;
        private List<Image> images;
        private List<Category> subcategories;
        private List<Links> links;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getTitleImage() {
            return titleImage;
        }

        public String getDocument() {
            return document;
        }

        public List<Image> getImages() {
            return images;
        }

        public List<Category> getSubcategories() {
            return subcategories;
        }

        public List<Links> getLinks() {
            return links;
        }

        @Override
        public String getId() {
            return title;
        }

        @Override
        public String getDisplayTitle() {
            return title;
        }

        @Override
        public String getDisplayIconUrl() {
            return titleImage;
        }

        @Override
        public String getContentType() {
            return "TrendsCategory";
        }
    }

    public static class Image extends AbstractBaseModel {

        private String file;
        private String description;

        public String getFile() {
            return file;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getId() {
            return file;
        }

        @Override
        public String getDisplayTitle() {
            return description;
        }

        @Override
        public String getDisplayIconUrl() {
            return file;
        }

        @Override
        public String getContentType() {
            return "TrendsImage";
        }
    }

    public static class Links extends AbstractBaseModel {

        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String getId() {
            return url;
        }

        @Override
        public String getDisplayTitle() {
            return name;
        }

        @Override
        public String getContentType() {
            return "TrendsLink";
        }
    }
}
