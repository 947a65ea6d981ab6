package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ByteSequence;
import dpdl.dpdlDpdlEngine.ByteWrapper;
import dpdl.dpdlDpdlEngine.Type;

final class Row {
    Object[] values;
    private Table table;
    /**
     * Fills one default per type. c only advances on a recognised type, so an unknown type shifts
     * later defaults left and leaves trailing nulls. t needs at least l entries.
     */
    public Row(Table tb, Type[] t, int l){
        table = tb;
        values = new Object[l];
        int c = 0;
        for(int i=0; i<l;  i++) {
            if( Type.isInt(t[i].type_) ){
                values[c] = 0; c++;
            }else if( Type.isString(t[i].type_)){
                // This is the text "null", not a null reference, so null checks do not catch an
                // unset string.
                values[c] = new String("null"); c++;
            }else if( Type.isChar(t[i].type_)){
                values[c] = 'a'; c++;
            }else if( Type.isLong(t[i].type_)){
                values[c] = 0L; c++;
            }else if( Type.isByte(t[i].type_)){
                values[c] = new ByteWrapper((byte)0xa9); c++;
            }else if( Type.isImage(t[i].type_)){
                values[c] = new ByteSequence(); c++;
            }
        }
    }

}
