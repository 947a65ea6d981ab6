package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ByteSequence;
import dpdl.dpdlDpdlEngine.ByteWrapper;
import dpdl.dpdlDpdlEngine.Type;

final class Row {
    Object[] values;
    private Table table;
    /**
     * Fills one default per type. slot only advances on a recognised type, so an unknown type
     * shifts later defaults left and leaves trailing nulls. types needs at least count entries.
     */
    public Row(Table tb, Type[] types, int count){
        table = tb;
        values = new Object[count];
        int slot = 0;
        for(int i=0; i<count;  i++) {
            if( Type.isInt(types[i].type_) ){
                values[slot] = 0; slot++;
            }else if( Type.isString(types[i].type_)){
                // This is the text "null", not a null reference, so null checks do not catch an
                // unset string.
                values[slot] = new String("null"); slot++;
            }else if( Type.isChar(types[i].type_)){
                values[slot] = 'a'; slot++;
            }else if( Type.isLong(types[i].type_)){
                values[slot] = 0L; slot++;
            }else if( Type.isByte(types[i].type_)){
                values[slot] = new ByteWrapper((byte)0xa9); slot++;
            }else if( Type.isImage(types[i].type_)){
                values[slot] = new ByteSequence(); slot++;
            }
        }
    }

}
