package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The constants of a class design, with their values evaluated: the names of other constants are replaced by their
 * values and the arithmetic <code>+ - * / ( )</code> is computed.
 */
public class ConstantsView {

    private final DesignClass designClass;

    /**
     * @param designClass the design holding the constants
     * @param projectPath the class project
     */
    public ConstantsView(DesignClass designClass, File projectPath) {
        this.designClass = designClass;
    }

    public List<Element> getDesignConstants() {
        List<Element> constants = new ArrayList<Element>();
        for (Node node : designClass.getNodes("equipment-model/custom-types/constant")) {
            constants.add((Element) node);
        }
        return constants;
    }

    public String getType(Element constant) {
        return constant.getAttribute("type");
    }

    public String getEvaluatedValue(Element constant) throws FesaException {
        double value = evaluate(constant, new HashSet<String>());
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private double evaluate(Element constant, Set<String> visiting) throws FesaException {
        String name = constant.getAttribute("name");
        if (!visiting.add(name)) {
            throw new FesaException("Constant " + name + " refers to itself");
        }
        Parser parser = new Parser(constant.getAttribute("value"), visiting);
        double value = parser.expression();
        if (parser.pos < parser.text.length()) {
            throw new FesaException("Unexpected '" + parser.text.charAt(parser.pos) + "' in the value of constant " + name);
        }
        visiting.remove(name);
        return value;
    }

    private Element findConstant(String name) {
        for (Element constant : getDesignConstants()) {
            if (constant.getAttribute("name").equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Recursive descent over <code>expression := term (('+'|'-') term)*</code>,
     * <code>term := factor (('*'|'/') factor)*</code>, <code>factor := ('+'|'-') factor | number | name | '(' expression ')'</code>.
     */
    private class Parser {
        private final String text;
        private final Set<String> visiting;
        private int pos;

        Parser(String text, Set<String> visiting) {
            this.text = text.trim();
            this.visiting = visiting;
        }

        double expression() throws FesaException {
            double value = term();
            while (skipTo('+') || skipTo('-')) {
                char op = text.charAt(pos++);
                value = op == '+' ? value + term() : value - term();
            }
            return value;
        }

        double term() throws FesaException {
            double value = factor();
            while (skipTo('*') || skipTo('/')) {
                char op = text.charAt(pos++);
                value = op == '*' ? value * factor() : value / factor();
            }
            return value;
        }

        double factor() throws FesaException {
            if (skipTo('+') || skipTo('-')) {
                return text.charAt(pos++) == '-' ? -factor() : factor();
            }
            if (skipTo('(')) {
                pos++;
                double value = expression();
                if (!skipTo(')')) {
                    throw new FesaException("Missing ')' in " + text);
                }
                pos++;
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw new FesaException("Missing value in " + text);
            }
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                try {
                    return Double.parseDouble(token);
                } catch (NumberFormatException e) {
                    throw new FesaException("Invalid number " + token + " in " + text, e);
                }
            }
            Element constant = findConstant(token);
            if (constant == null) {
                throw new FesaException("Unknown constant " + token + " in " + text);
            }
            return evaluate(constant, visiting);
        }

        private boolean skipTo(char c) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() && text.charAt(pos) == c;
        }
    }
}
