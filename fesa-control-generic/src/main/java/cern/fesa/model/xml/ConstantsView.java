/*
 * Computes the values of a class design's constants. A numeric constant's value text goes through
 * a recursive-descent parser, which evaluates any other constant it names on the spot. A set of
 * names currently being evaluated is passed down every nested evaluation, so a reference cycle
 * ends in a FesaException instead of endless recursion. Integer work uses BigInteger, so
 * intermediate results never overflow. Whether a nested constant is computed in integers or
 * doubles depends on both its own type and the caller's mode.
 */
package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The constants of a class design, with their values evaluated: the names of other constants are replaced by their
 * values and the arithmetic <code>+ - * / ( )</code> is computed, in integers for the integer types (literals as C++
 * writes them, division truncating) and in doubles for <code>float</code> and <code>double</code>. A constant of
 * another type keeps its value as written.
 */
public class ConstantsView {

    /**
     * The design is queried again on each lookup, so constants are never cached here.
     */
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
        // Only constant elements directly under custom-types are taken; the cast holds because the
        // XPath selects elements.
        for (Node node : designClass.getNodes("equipment-model/custom-types/constant")) {
            constants.add((Element) node);
        }
        return constants;
    }

    public String getType(Element constant) {
        return constant.getAttribute("type");
    }

    public String getEvaluatedValue(Element constant) throws FesaException {
        String type = getType(constant);
        if (!isInteger(type) && !isFloating(type)) {
            return constant.getAttribute("value");
        }
        // Each top-level call starts with an empty cycle set.
        Number value = evaluate(constant, isInteger(type), new HashSet<String>());
        if (value instanceof BigInteger) {
            return value.toString();
        }
        double number = value.doubleValue();
        // A whole, finite double is printed without a fraction: 4.0 gives "4" and 1e20 gives
        // "100000000000000000000", while 2.5 stays "2.5". Infinity and NaN keep Double.toString's
        // form.
        return number == Math.rint(number) && !Double.isInfinite(number) ? BigDecimal.valueOf(number).toBigInteger().toString() : Double.toString(number);
    }

    private static boolean isInteger(String type) {
        // Matches int8_t through uint64_t, for example "uint16_t", but not "int" or "int_t".
        return type.matches("u?int(8|16|32|64)_t");
    }

    private static boolean isFloating(String type) {
        return type.equals("float") || type.equals("double");
    }

    /**
     * @param integer whether the value is computed in integers; a constant of an integer or floating type is
     *        computed in its own type and then converted
     */
    private Number evaluate(Element constant, boolean integer, Set<String> visiting) throws FesaException {
        String name = constant.getAttribute("name");
        // A cycle such as A = B + 1 with B = A adds A, then B, then meets A again and throws. The
        // message says "refers to itself" even for such longer cycles.
        if (!visiting.add(name)) {
            throw new FesaException("Constant " + name + " refers to itself");
        }
        String type = getType(constant);
        // A constant with its own integer or floating type parses in that type; any other type
        // inherits the caller's mode. For example, int32_t X = F * 2 with double F = 1.5 parses F
        // in doubles to 1.5, which is cut to 1 on return, so X is 2.
        Parser parser = new Parser(constant.getAttribute("value"), isInteger(type) || integer && !isFloating(type), visiting);
        Number value = parser.expression();
        // Leftover text is an error. For "2 3" the parser stops at '3', because skipTo moved past
        // the space. The text is trimmed, so trailing spaces never reach here.
        if (parser.pos < parser.text.length()) {
            throw new FesaException("Unexpected '" + parser.text.charAt(parser.pos) + "' in the value of constant " + name);
        }
        // Removing the name allows a constant to be used twice, as in B + B, without that being
        // reported as a cycle.
        visiting.remove(name);
        if (integer) {
            // In integer mode, a double coming back from a floating constant is truncated toward
            // zero by longValue.
            return value instanceof BigInteger ? value : BigInteger.valueOf(value.longValue());
        }
        return value.doubleValue();
    }

    /**
     * A linear search over the constants, returning the first one with that name.
     */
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
        private final boolean integer;
        private final Set<String> visiting;
        /**
         * A cursor shared by the mutually recursive methods, always pointing at the next unread
         * character.
         */
        private int pos;

        Parser(String text, boolean integer, Set<String> visiting) {
            this.text = text.trim();
            this.integer = integer;
            this.visiting = visiting;
        }

        /**
         * Operators are applied left to right, so "10 - 3 - 2" gives 5.
         */
        Number expression() throws FesaException {
            Number value = term();
            // skipTo has already moved past whitespace, so the character at pos is the operator
            // itself.
            while (skipTo('+') || skipTo('-')) {
                char op = text.charAt(pos++);
                value = compute(op, value, term());
            }
            return value;
        }

        /**
         * Calling term from expression makes * and / bind tighter, so "1 + 2 * 3" gives 7.
         */
        Number term() throws FesaException {
            Number value = factor();
            while (skipTo('*') || skipTo('/')) {
                char op = text.charAt(pos++);
                value = compute(op, value, factor());
            }
            return value;
        }

        private Number compute(char op, Number left, Number right) {
            if (integer) {
                // In integer mode every factor is a BigInteger: numbers are parsed as BigInteger
                // and constants come back from evaluate as BigInteger. BigInteger division
                // truncates toward zero, so -7 / 2 gives -3, and division by zero throws
                // ArithmeticException.
                BigInteger a = (BigInteger) left, b = (BigInteger) right;
                return op == '+' ? a.add(b) : op == '-' ? a.subtract(b) : op == '*' ? a.multiply(b) : a.divide(b);
            }
            double a = left.doubleValue(), b = right.doubleValue();
            return op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : a / b;
        }

        Number factor() throws FesaException {
            if (skipTo('+') || skipTo('-')) {
                // A unary minus is computed as 0 minus the factor and repeats by recursion, so
                // "--5" gives 5; a unary plus is simply skipped.
                return text.charAt(pos++) == '-' ? compute('-', integer ? BigInteger.ZERO : (Number) 0.0, factor()) : factor();
            }
            if (skipTo('(')) {
                pos++;
                Number value = expression();
                if (!skipTo(')')) {
                    throw new FesaException("Missing ')' in " + text);
                }
                // Steps past the closing parenthesis that skipTo found.
                pos++;
                return value;
            }
            int start = pos;
            // A token gathers letters, digits, '.', '_' and an exponent sign, so "0x1Fu", "1.5e-3"
            // and "MAX_SIZE" are each read as one token.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._".indexOf(text.charAt(pos)) >= 0
                    || isExponentSign(start))) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw new FesaException("Missing value in " + text);
            }
            // A token starting with a digit or a dot is a number; any other token is a constant
            // name.
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                try {
                    if (!integer) {
                        return Double.parseDouble(token);
                    }
                    // Integer suffixes are stripped, so "10UL" is read as "10".
                    String digits = token.replaceFirst("[uUlL]+$", "");
                    if (digits.matches("0[xX].+")) {
                        // A hexadecimal literal such as "0x1F" gives 31.
                        return new BigInteger(digits.substring(2), 16);
                    }
                    // A leading zero with more digits means octal, so "010" gives 8. "08" fails in
                    // base 8 and is reported as an invalid number.
                    return new BigInteger(digits, digits.length() > 1 && digits.startsWith("0") ? 8 : 10);
                } catch (NumberFormatException e) {
                    throw new FesaException("Invalid number " + token + " in " + text, e);
                }
            }
            Element constant = findConstant(token);
            if (constant == null) {
                throw new FesaException("Unknown constant " + token + " in " + text);
            }
            // The named constant is evaluated in the current mode with the shared cycle set.
            return evaluate(constant, integer, visiting);
        }

        /** A sign after the <code>e</code> of a floating literal such as <code>1.5e-3</code>. */
        private boolean isExponentSign(int start) {
            // In "1.5e-3" the '-' follows 'e' in a token that starts with a digit, so it stays
            // inside the token. In "SCALE-1" the token starts with a letter, so the '-' is a
            // subtraction. In integer mode no sign is ever taken into a token.
            return !integer && "+-".indexOf(text.charAt(pos)) >= 0 && pos > start && "eE".indexOf(text.charAt(pos - 1)) >= 0
                    && (Character.isDigit(text.charAt(start)) || text.charAt(start) == '.');
        }

        /**
         * Skips whitespace and reports whether the next character is c, without consuming it.
         */
        private boolean skipTo(char c) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() && text.charAt(pos) == c;
        }
    }
}
