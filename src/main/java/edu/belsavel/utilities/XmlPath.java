package edu.belsavel.utilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Walks jdom2 elements by path. A step names a child element, "@name" an attribute, and
 * "@name=value" the child whose attribute has that value; an empty step stays put.
 */
public final class XmlPath {

    private XmlPath() {
    }

    /**
     * @return the attribute value or the element text the path finds, or null
     */
    public static String get(Element iElement, String... iPath) {
        if (iPath.length > 0 && isAttribute(iPath[iPath.length - 1])) {
            Element lElement = walk(iElement, iPath, iPath.length - 1);
            return lElement == null ? null : lElement.getAttributeValue(iPath[iPath.length - 1].substring(1));
        }
        Element lElement = walk(iElement, iPath, iPath.length);
        return lElement == null ? null : lElement.getText();
    }

    public static Element getElement(Element iElement, String... iPath) {
        return walk(iElement, iPath, iPath.length);
    }

    public static Integer getInt(Element iElement, String... iPath) {
        String lValue = get(iElement, iPath);
        return lValue == null ? null : Integer.valueOf(lValue.trim());
    }

    /**
     * @return every element matching the last step, an empty list when none does
     */
    public static List<Element> getAll(Element iElement, String... iPath) {
        List<Element> lResult = new ArrayList<>();
        Element lParent = walk(iElement, iPath, iPath.length - 1);
        if (lParent != null) {
            for (Element lChild : lParent.getChildren()) {
                if (matches(lChild, iPath[iPath.length - 1])) {
                    lResult.add(lChild);
                }
            }
        }
        return lResult;
    }

    private static boolean isAttribute(String iStep) {
        return iStep.startsWith("@") && !iStep.contains("=");
    }

    private static Element walk(Element iElement, String[] iPath, int iSteps) {
        Element lElement = iElement;
        for (int i = 0; i < iSteps && lElement != null; i++) {
            if (!iPath[i].isEmpty()) {
                Element lNext = null;
                for (Element lChild : lElement.getChildren()) {
                    if (matches(lChild, iPath[i])) {
                        lNext = lChild;
                        break;
                    }
                }
                lElement = lNext;
            }
        }
        return lElement;
    }

    private static boolean matches(Element iChild, String iStep) {
        if (iStep.startsWith("@")) {
            int lEquals = iStep.indexOf('=');
            return iStep.substring(lEquals + 1).equals(iChild.getAttributeValue(iStep.substring(1, lEquals)));
        }
        return iChild.getName().equals(iStep);
    }
}
