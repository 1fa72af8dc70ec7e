// Stand-in for Guava's ObjectArrays.checkElementNotNull (shaded into app.proto).
package app.proto;

final class ElementSanity {
    private ElementSanity() {
    }

    static Object checkElement(Object element, int index) {
        if (element == null) {
            throw new NullPointerException("at index " + index);
        }
        return element;
    }
}
