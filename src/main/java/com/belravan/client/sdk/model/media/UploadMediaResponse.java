/*
 * Holders without setters that a JSON reader fills through the private fields. The uploaded file
 * is reached as getFiles().getFile1(), and each level stays null when the answer lacks it.
 */
package com.belravan.client.sdk.model.media;

/**
 * The answer to a chat media upload: {"files": {"file1": {"mime", "filename", "url"}}}.
 */
public class UploadMediaResponse {

    private Files files;

    public Files getFiles() {
        return files;
    }

    public static class Files {

        /**
         * Only the entry keyed "file1" has a field.
         */
        private UploadedFile file1;

        public UploadedFile getFile1() {
            return file1;
        }
    }

    public static class UploadedFile {

        private String mime;
        private String filename;
        private String url;

        public String getMime() {
            return mime;
        }

        public String getFilename() {
            return filename;
        }

        public String getUrl() {
            return url;
        }
    }
}
