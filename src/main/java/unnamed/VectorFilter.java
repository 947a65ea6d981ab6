package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class VectorFilter {
	Vector items;

	VectorFilter(Vector items, String cacheLayer)
	{
		int elementIndex = -1;
		if ((cacheLayer != null) && (cacheLayer.length() > 0)) {
			this.items = new Vector();
			try {
				 elementIndex = Integer.parseInt(cacheLayer);
			}catch(NumberFormatException nfe)
			{
				// not an index: treated as a comparison expression below
			}
			int delimiter;
			String operator;
			if (elementIndex != -1) {
				this.items.addElement(items.elementAt(elementIndex));
				return;
			}else if ((delimiter = cacheLayer.indexOf("=")) != -1) {
				operator = "=";
			}else if ((delimiter = cacheLayer.indexOf("<")) != -1) {
				operator = "<";
			}else if ((delimiter = cacheLayer.indexOf(">")) != -1) {
				operator = ">";
			}else{
				return;
			}
			AttributeValue attribLeft = new AttributeValue(this, new String(cacheLayer.toCharArray(), 0, delimiter));
			AttributeValue attribRight = new AttributeValue(this, new String(cacheLayer.toCharArray(), delimiter + 1, cacheLayer.length() - delimiter - 1));
			Enumeration elements = items.elements();
			while (elements.hasMoreElements()) {
				 Object key = elements.nextElement();
				if (((operator.equals("=")) && (!attribLeft.evaluate(key).equals(attribRight.evaluate(key))))
						|| ((operator.equals(">")) && (attribLeft.evaluate(key).compareTo(attribRight.evaluate(key)) < 0))
						|| ((operator.equals("<")) && (attribLeft.evaluate(key).compareTo(attribRight.evaluate(key)) > 0))) {
					continue;
				}

				this.items.addElement(key);
			}
		}else {
			this.items = items;
		}
	}
}
