/*
 * Builds a bean from an Instantiation plus a URI and type list that the caller has already
 * resolved. The constructor reads only the belief and the symbols from the Instantiation itself.
 */
package de.dfki.km.perspecting.obie.dixi.beans;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.TextPointer;
import java.util.ArrayList;
import java.util.List;

/**
 * A recognized instance: its URI, belief, the URIs of its types and the texts of its symbols.
 */
public class InstantiationBean {

    private String uri;

    private double belief;

    private List<String> types;

    private List<String> symbols;

    public InstantiationBean() {
    }

    /**
     * The types list is stored as given, not copied, so later changes to it by the caller show
     * here.
     */
    public InstantiationBean(Instantiation instantiation, String uri, List<String> types) {
        this.uri = uri;
        this.belief = instantiation.getBelief();
        this.types = types;
        // Symbols go into a fresh list, each as its annotation's toString. An instantiation
        // without symbols gives an empty list rather than null.
        this.symbols = new ArrayList<String>();
        for (Annotation<TextPointer> symbol : instantiation.getSymbols()) {
            symbols.add(symbol.toString());
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public double getBelief() {
        return belief;
    }

    public void setBelief(double belief) {
        this.belief = belief;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<String> getSymbols() {
        return symbols;
    }

    public void setSymbols(List<String> symbols) {
        this.symbols = symbols;
    }
}
