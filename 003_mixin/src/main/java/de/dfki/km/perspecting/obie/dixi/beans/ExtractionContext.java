/*
 * Has no copying constructor. Whoever parses the query fills it through the setters, and any list
 * left unset stays null.
 */
package de.dfki.km.perspecting.obie.dixi.beans;

import java.util.List;

/**
 * The context of an extraction query: the graphs of its data sources (FROM), of its text sources (FROM NAMED), and the query without them.
 */
public class ExtractionContext {

    private List<String> dataSources;

    private List<String> textSources;

    /**
     * The query text with its FROM and FROM NAMED clauses removed.
     */
    private String query;

    public ExtractionContext() {
    }

    public List<String> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<String> dataSources) {
        this.dataSources = dataSources;
    }

    public List<String> getTextSources() {
        return textSources;
    }

    public void setTextSources(List<String> textSources) {
        this.textSources = textSources;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
