/*
 * A fact as plain strings, with full URIs for subject, predicate and object. Callers can compare
 * these directly with URI strings, whereas a model Fact's parts must first be resolved through the
 * ontology.
 */
package de.dfki.km.perspecting.obie.dixi.beans;

/**
 * A fact between two instances, given by URIs, with its belief.
 */
public class FactBean {

    private double belief;

    private String subject;

    private String predicate;

    private String object;

    public FactBean() {
    }

    /**
     * Belief comes first in the argument list, ahead of subject, predicate and object.
     */
    public FactBean(double belief, String subject, String predicate, String object) {
        this.belief = belief;
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public double getBelief() {
        return belief;
    }

    public void setBelief(double belief) {
        this.belief = belief;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPredicate() {
        return predicate;
    }

    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
