/*
 * Holds an ordered list of tag-matching rules read from XML, each a regular expression paired with
 * an error level. fromXML scans the root's child elements for Tasks sections, and ExtractTaskInfo
 * appends one rule for each usable child, so repeated calls add to the list rather than replace
 * it. findMatch then returns the first rule, in document order, whose expression matches the whole
 * tag.
 */
package com.dorviza.jdf.srv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class BSTasksSignalerSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private static String sTasks = "Tasks";
    private static String sName = "Name";
    private static String sPattern = "Pattern";
    private static String sTask = "Task";
    private static String sErrorLevel = "ErrorLevel";

    /**
     * None is the level given to rules that state no level, including every rule that comes from a
     * bare Name or Pattern element.
     */
    public enum ErrorLevel {
        Info, Warning, Error, None
    }

    private ArrayList<BSTaskSignalerSetting> iTasks = new ArrayList<BSTaskSignalerSetting>();

    public BSTasksSignalerSettings() {
    }

    public ArrayList<BSTaskSignalerSetting> getTasks() {
        return iTasks;
    }

    /**
     * Matcher.matches needs the entire tag to match, so a rule "Print.*" fits "PrintJob" but not
     * "MyPrintJob". Returns null when no rule matches or the list is empty.
     */
    public BSTaskSignalerSetting findMatch(String tag) {
        for (BSTaskSignalerSetting s : iTasks) {
            if (s.matches(tag))
                return s;
        }
        return null;
    }

    public void fromXML(Element root) {
        for (Node aN = root.getFirstChild(); aN != null; aN = aN.getNextSibling()) {
            if (aN.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element elem = (Element) aN;
            if (elem.getNodeName().equals(sTasks))
                ExtractTaskInfo(elem);
        }
    }

    public void updateXML(Element root) {

    }

    /**
     * Returns the first direct Text child, skipping any other nodes before it, or null for a null
     * element or one with no text child. Only that one node is read, so text split by a child
     * element is cut at the split.
     */
    private static Text GetElTextAsEl(Element el) {
        Text t = null;
        if (el != null) {
            Node n = el.getFirstChild();
            while (t == null && n != null) {
                if (n.getNodeType() == Node.TEXT_NODE)
                    t = (Text) n;
                else
                    n = n.getNextSibling();
            }
        }
        return t;
    }

    private static String GetElText(Element el) {
        String s = null;
        Text t = GetElTextAsEl(el);
        if (t != null)
            s = t.getNodeValue();
        return s;
    }

    private void ExtractTaskInfo(Element el) {
        for (Node aN2 = el.getFirstChild(); aN2 != null; aN2 = aN2.getNextSibling()) {
            if (aN2.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element elem = (Element) aN2;
            String s2;
            // A Name or Pattern element contributes its text as the pattern, at level None.
            if (((s2 = elem.getNodeName()).equals(sName)) || (s2.equals(sPattern))) {
                String value = GetElText(elem);
                iTasks.add(new BSTaskSignalerSetting(value, ErrorLevel.None));
            }
            else if (s2.equals(sTask)) {
                // For an absent attribute getAttribute yields an empty string, not null, so the
                // length checks also cover missing attributes.
                String N = elem.getAttribute(sName);
                String P = elem.getAttribute(sPattern);
                if ((N.length() == 0) && (P.length() == 0))
                    continue;
                String EL = elem.getAttribute(sErrorLevel);
                ErrorLevel eL = ErrorLevel.None;
                // valueOf is case-sensitive and throws IllegalArgumentException for any text other
                // than Info, Warning, Error or None, which ends the parse at this element.
                if (EL.length()>0)
                	eL = ErrorLevel.valueOf(EL);
                // Name wins over Pattern when both are set: <Task Name="a.*" Pattern="b.*"
                // ErrorLevel="Error"/> gives rule "a.*" at level Error.
                iTasks.add(new BSTaskSignalerSetting(N.length() > 0 ? N : P, eL));
            }
        }
    }

    public static class BSTaskSignalerSetting implements Serializable {
        private final String iPattern;
        private final ErrorLevel iErrorLevel;
        /**
         * Compiled on the first matches call and reused after that.
         */
        private Pattern iRegEx = null;

        private BSTaskSignalerSetting(String regExPattern, ErrorLevel errLvl) {
            iPattern = regExPattern;
            iErrorLevel = errLvl;
        }

        public String getPattern() {
            return iPattern;
        }

        public ErrorLevel getErrorLevel() {
            return iErrorLevel;
        }

        private boolean matches(String tag) {
            if (iRegEx == null) {
                // need to compile it
                iRegEx = Pattern.compile(iPattern);
            }
            Matcher m = iRegEx.matcher(tag);
            return m.matches();
        }
    }
}
