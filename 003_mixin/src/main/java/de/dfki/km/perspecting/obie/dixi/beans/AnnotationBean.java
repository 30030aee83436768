/*
 * A bean carrying an annotation across the remote interfaces, with a no-argument constructor plus
 * getters and setters. The copying constructors read the text, the pointer's two offsets and the
 * belief from an Annotation over a TextPointer.
 */
package de.dfki.km.perspecting.obie.dixi.beans;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.TextPointer;

/**
 * An annotated span of a document: its text, offsets, belief and type (or the type's URI).
 */
public class AnnotationBean {

    private String value;

    private int start;

    private int end;

    private double belief;

    private String type;

    /**
     * Lets the bean be filled through its setters.
     */
    public AnnotationBean() {
    }

    /**
     * Keeps the annotation's own type string.
     */
    public AnnotationBean(Annotation<TextPointer> annotation) {
        this(annotation, annotation.getType());
    }

    /**
     * Takes the type from the caller instead, for example a property URI, as the remote tests
     * expect for content symbols.
     */
    public AnnotationBean(Annotation<TextPointer> annotation, String type) {
        this.value = annotation.getValue().toString();
        // The start offset comes from the pointer's getA and the end offset from its getB.
        this.start = annotation.getValue().getA();
        this.end = annotation.getValue().getB();
        this.belief = annotation.getBelief();
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public double getBelief() {
        return belief;
    }

    public void setBelief(double belief) {
        this.belief = belief;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
