/*
 * Grammar actions use these static helpers to turn token text and collected values into Java
 * values such as numbers, dates, bit sets, character arrays and arrays. Actions build lists with
 * nl and atl, then collapse them. cta yields an int[] or double[] for numeric content, and ta
 * yields an array typed by lt's common element class.
 */
package com.renvetro.dna.grammar;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public abstract  class BaseDnaParser extends Parser {

    /**
     * All parser instances share one formatter, and SimpleDateFormat is not thread-safe, so pdt
     * locks on it.
     */
    private static SimpleDateFormat sdf =  new SimpleDateFormat("yyyy.MM.dd");
    protected boolean idl=false;

    public BaseDnaParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }




    /**
     * Each token's text must parse as the chosen type, or a NumberFormatException escapes; e.g.
     * tokens "3","4" with isDouble false give int[]{3,4}.
     */
    protected  static Object cta(List l, boolean isDouble){

        //isDouble selects a double array, otherwise an int array
        Object arr =isDouble ?new double[l.size()] :new int[l.size()];
        for(int i=0;i<l.size();i++){
            Token t =(Token) l.get(i);
            if(isDouble)Array.setDouble(arr,i,Double.parseDouble(t.getText()));
            else Array.setInt(arr,i, Integer.parseInt(t.getText()));
        }

        return arr;
    }

    protected  static Object cta(List l){
        boolean id=false, io =false;
        // Integers keep the int case and a Double switches to double, while anything else sets io,
        // which then stays set; e.g. [1, 2.5] gives double[]{1.0,2.5}, [1,"x"] gives Object[].
        for(int i=0;i<l.size();i++){
            Object o =l.get(i);
            if(! io && o instanceof  Integer) continue;
            else if(! io && o instanceof Double) id =true;
            else io=true;
        }
        if(! io){

            //if any doubles will be double array
            Object arr =id ?new double[l.size()] :new int[l.size()];
            for(int i=0;i<l.size();i++){
                Object o =l.get(i);
                if(id)Array.setDouble(arr,i,Double.parseDouble(o.toString()));
                else Array.setInt(arr,i, Integer.parseInt(o.toString()));
            }
            return arr;
        }
        else return l.toArray();


    }


    protected static MyList nl(){
        return new MyList();
    }

    protected static void atl(List l,Object o){
        l.add(o);
    }

    protected static Object pbl(Token t)
    {  BitSet bs =new BitSet(t.getText().length() -1);
        // Only the first length-1 characters are read and the last is ignored; e.g. "101?" sets
        // bits 0 and 2.
        for(int i=0;i < t.getText().length() -1; i++) if( '1' ==t.getText().charAt(i) ) bs.set(i);
        // A one-bit literal yields a Boolean instead of a BitSet.
        return t.getText().length() == 2 ? bs.get(0) :bs;
    }


    protected static int pi(String s) {
        return Integer.parseInt(s);
    }

    protected static double pd(String s) {return Double.parseDouble(s);}

    protected static Date pdt(String s) throws ParseException {
        synchronized (sdf) {
            return sdf.parse(s);
        }
    }

    protected static String ps(String s) {
        return s.substring(1);
    }

    protected static char[] pstr(String s) {
        // Drops the enclosing quotes and turns each backslash-quote into a plain quote.
        return s.substring(1, s.length() - 1).replace("\\\"", "\"").toCharArray();
    }


    protected static Object ta(List l) {
        Class c = lt(l);
        // A list holding only Strings gives String[], while mixed or null-containing lists give
        // Object[].
        return c== null ? l.toArray() : l.toArray((Object[])Array.newInstance(c, 0));
    }

    /**Returns the class shared by all elements of the list, or null if the list
     * holds no element, holds a null after the first element, or mixes classes.
     */
    protected static Class lt(List l){
        Class c =null;
        for( Object o: l){
            if(o != null && c ==null)c=o.getClass();
            else if (o!= null && c.equals(o.getClass())) continue;
            else return null;
        }
        return c==null || c.isPrimitive() ? null: c;

    }


    protected static void he(Exception e) {
    }

}
