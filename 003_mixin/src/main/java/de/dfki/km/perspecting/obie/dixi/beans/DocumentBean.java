/*
 * A flat copy of a Document's URI, language, MIME type and plain text, with a no-argument
 * constructor and setters so the remote interfaces can carry it.
 */
package de.dfki.km.perspecting.obie.dixi.beans;

import de.dfki.km.perspecting.obie.model.Document;

/**
 * A document's URI, language, MIME type and plain text.
 */
public class DocumentBean {

    private String uri;

    private String language;

    private String mimeType;

    private String plainText;

    public DocumentBean() {
    }

    public DocumentBean(Document document) {
        this.uri = document.getUri();
        // The language is stored through toString, so Language.EN arrives as "EN". A document
        // without a language makes this constructor throw a NullPointerException.
        this.language = document.getLanguage().toString();
        this.mimeType = document.getMimeType();
        this.plainText = document.getPlainText();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }
}
