/*
 * Builds a filtered Vector from a predicate string. An integer picks one element by index.
 * Otherwise the first of "=", "<" or ">" found splits the text into two AttributeValue operands,
 * which are evaluated against each item. A null or empty predicate keeps the input vector itself,
 * and a predicate with no operator gives an empty vector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class VectorFilter {
	Vector items;

	VectorFilter(Vector items, String predicate)
	{
		int elementIndex = -1;
		if ((predicate != null) && (predicate.length() > 0)) {
			this.items = new Vector();
			try {
				 elementIndex = Integer.parseInt(predicate);
			}catch(NumberFormatException nfe)
			{
				// not an index: treated as a comparison expression below
			}
			int delimiter;
			String operator;
			if (elementIndex != -1) {
				// The text "-1" parses to -1 and so is treated as an expression rather than an
				// index.
				this.items.addElement(items.elementAt(elementIndex));
				return;
			}else if ((delimiter = predicate.indexOf("=")) != -1) {
				// "=" is checked first, so "a<=b" splits at "=" with "a<" as the left operand.
				operator = "=";
			}else if ((delimiter = predicate.indexOf("<")) != -1) {
				operator = "<";
			}else if ((delimiter = predicate.indexOf(">")) != -1) {
				operator = ">";
			}else{
				return;
			}
			AttributeValue attribLeft = new AttributeValue(this, new String(predicate.toCharArray(), 0, delimiter));
			AttributeValue attribRight = new AttributeValue(this, new String(predicate.toCharArray(), delimiter + 1, predicate.length() - delimiter - 1));
			Enumeration elements = items.elements();
			while (elements.hasMoreElements()) {
				 Object item = elements.nextElement();
				// An item is kept when both sides are equal for "=", left is at least right for
				// ">", or left is at most right for "<"; so ">" and "<" also keep equal values.
				if (((operator.equals("=")) && (!attribLeft.evaluate(item).equals(attribRight.evaluate(item))))
						|| ((operator.equals(">")) && (attribLeft.evaluate(item).compareTo(attribRight.evaluate(item)) < 0))
						|| ((operator.equals("<")) && (attribLeft.evaluate(item).compareTo(attribRight.evaluate(item)) > 0))) {
					continue;
				}

				this.items.addElement(item);
			}
		}else {
			this.items = items;
		}
	}
}
