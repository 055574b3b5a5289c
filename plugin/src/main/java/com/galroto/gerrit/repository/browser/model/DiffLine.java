/*
 * Holds one diff line: a kind string, single and first/last line numbers for the left and right
 * sides, shared or per-side text, and shared or per-side intraline diff lists. Every field is a
 * boxed or reference type with a setter and no default, so a line carries only what its producer
 * sets and NON_NULL drops the rest from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"kind", "lineNumLeft", "lineNumRight", "lineNumLeftFirst", "lineNumLeftLast", "lineNumRightFirst", "lineNumRightLast", "text", "textLeft", "textRight", "idiff", "idiffLeft", "idiffRight"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class DiffLine {

    private String kind;

    // Integer rather than int, so a side with no line number stays null and is omitted instead of
    // being written as 0.
    private Integer lineNumLeft;

    private Integer lineNumRight;

    // The First/Last pairs are separate from the single line numbers above; nothing here ties them
    // together or checks that first is not after last.
    private Integer lineNumLeftFirst;

    private Integer lineNumLeftLast;

    private Integer lineNumRightFirst;

    private Integer lineNumRightLast;

    // text, textLeft and textRight are independent fields; this class does not enforce that only
    // one form is set.
    private String text;

    private String textLeft;

    private String textRight;

    // The three intraline lists mirror the three text fields; the setters store the given list
    // itself, not a copy.
    private List<IntralineDiff> idiff;

    private List<IntralineDiff> idiffLeft;

    private List<IntralineDiff> idiffRight;

    // Leaves every field null, so a fresh DiffLine serializes as an empty JSON object.
    public DiffLine() {
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Integer getLineNumLeft() {
        return lineNumLeft;
    }

    public void setLineNumLeft(Integer lineNumLeft) {
        this.lineNumLeft = lineNumLeft;
    }

    public Integer getLineNumRight() {
        return lineNumRight;
    }

    public void setLineNumRight(Integer lineNumRight) {
        this.lineNumRight = lineNumRight;
    }

    public Integer getLineNumLeftFirst() {
        return lineNumLeftFirst;
    }

    public void setLineNumLeftFirst(Integer lineNumLeftFirst) {
        this.lineNumLeftFirst = lineNumLeftFirst;
    }

    public Integer getLineNumLeftLast() {
        return lineNumLeftLast;
    }

    public void setLineNumLeftLast(Integer lineNumLeftLast) {
        this.lineNumLeftLast = lineNumLeftLast;
    }

    public Integer getLineNumRightFirst() {
        return lineNumRightFirst;
    }

    public void setLineNumRightFirst(Integer lineNumRightFirst) {
        this.lineNumRightFirst = lineNumRightFirst;
    }

    public Integer getLineNumRightLast() {
        return lineNumRightLast;
    }

    public void setLineNumRightLast(Integer lineNumRightLast) {
        this.lineNumRightLast = lineNumRightLast;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextLeft() {
        return textLeft;
    }

    public void setTextLeft(String textLeft) {
        this.textLeft = textLeft;
    }

    public String getTextRight() {
        return textRight;
    }

    public void setTextRight(String textRight) {
        this.textRight = textRight;
    }

    public List<IntralineDiff> getIdiff() {
        return idiff;
    }

    public void setIdiff(List<IntralineDiff> idiff) {
        this.idiff = idiff;
    }

    public List<IntralineDiff> getIdiffLeft() {
        return idiffLeft;
    }

    public void setIdiffLeft(List<IntralineDiff> idiffLeft) {
        this.idiffLeft = idiffLeft;
    }

    public List<IntralineDiff> getIdiffRight() {
        return idiffRight;
    }

    public void setIdiffRight(List<IntralineDiff> idiffRight) {
        this.idiffRight = idiffRight;
    }
}
