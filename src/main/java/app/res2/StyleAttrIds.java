/*
 * Holds fixed attribute id arrays plus index constants that select positions within them. Each
 * array lists its ids in ascending order, and adding or reordering entries shifts the positions
 * that the index constants point to.
 */
package app.res2;

// Attribute id arrays and attribute indices used when reading styled attributes.
public final class StyleAttrIds {
    public final static int zeroIndex = 0;
    /**
     * Index 9 fits attrsTertiary (its last entry), attrsQuaternary and attrsExtended.
     */
    public final static int nineIndex = 9;
    /**
     * Indices 10 and 11 exist only in attrsQuaternary and attrsExtended, the two arrays with
     * twelve entries.
     */
    public final static int tenIndex = 10;
    public final static int elevenIndex = 11;

    public static final int[] attrsPrimary = new int[]{
            16843173, 16843551, 16844359, 2130968619, 2130968837
    };

    public static final int[] attrsSecondary = new int[]{
            2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807
    };

    public static final int[] attrsTertiary = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968799, 2130968808, 2130968809, 2130968810,
            2130969129
    };

    public static final int[] attrsQuaternary = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };

    /**
     * Its first id also starts attrsPrimary.
     */
    public static final int[] attrsCompact = new int[]{
            16843173, 16844052
    };

    public static final int[] attrsExtended = new int[]{
            16842948, 16842987, 16842993, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778,
            2130968842, 2130969013, 2130969035, 2130969046
    };
}
