/*
 * Small recursive-descent JSON parser that turns text into maps, lists, strings, doubles, booleans
 * and null, plus helpers that read the result without casting. One instance walks the string with
 * a shared position p and a nesting counter. Syntax and size errors surface as
 * IllegalArgumentException or its subclass NumberFormatException.
 */
package me.ixderix.fakepopulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonMini {
  private final String s; private int p; private int depth;
  private JsonMini(String s) { this.s=s; }
  /**
   * Only null or input over 2,000,000 chars is rejected up front; an empty string fails later as
   * truncated. Whitespace after the root value is allowed, anything else throws.
   */
  public static Object parse(String input) { if(input==null||input.length()>2_000_000) throw new IllegalArgumentException("JSON empty or too long"); JsonMini j=new JsonMini(input); Object root=j.value(); j.ws(); if(j.p!=j.s.length()) throw new IllegalArgumentException("Trailing JSON data"); return root; }
  private void ws() { while(p<s.length()&&Character.isWhitespace(s.charAt(p))) p++; }
  private char get() { if(p>=s.length()) throw new IllegalArgumentException("Truncated JSON"); return s.charAt(p++); }
  private Object value() {
    // depth rises for each nested value and falls in finally, so nesting deeper than 40 levels
    // throws.
    ws(); if(++depth>40) throw new IllegalArgumentException("JSON too deeply nested"); try { char c=get(); if(c=='"') return str();
    // Objects keep their key order, and a repeated key keeps its last value.
    if(c=='{') { Map<String,Object> m=new LinkedHashMap<>(); ws(); if(p<s.length()&&s.charAt(p)=='}') { p++; return m; } while(true) { ws(); if(get()!='"') throw new IllegalArgumentException("Expected key"); String k=str(); ws(); if(get()!=':') throw new IllegalArgumentException("Expected colon"); m.put(k,value()); ws(); char n=get(); if(n=='}') break; if(n!=',') throw new IllegalArgumentException("Expected comma"); } return m; }
    if(c=='[') { List<Object> l=new ArrayList<>(); ws(); if(p<s.length()&&s.charAt(p)==']') { p++; return l; } while(true) { l.add(value()); ws(); char n=get(); if(n==']') break; if(n!=',') throw new IllegalArgumentException("Expected comma"); } return l; }
    // Steps back so the first character is read again as part of a literal or number.
    p--; if(s.startsWith("true",p)) { p+=4; return true; } if(s.startsWith("false",p)) { p+=5; return false; } if(s.startsWith("null",p)) { p+=4; return null; }
    // Collects any run of sign, digit, dot or exponent characters and leaves checking to
    // Double.parseDouble, so "1-2" throws; every number becomes a Double, e.g. 3 parses as 3.0.
    int start=p; while(p<s.length()&&"-+0123456789.eE".indexOf(s.charAt(p))>=0) p++; if(start==p) throw new IllegalArgumentException("Invalid JSON value"); return Double.parseDouble(s.substring(start,p));
    } finally { depth--; }
  }
  /**
   * Called after the opening quote. A backslash-u escape reads exactly four hex digits as one
   * UTF-16 unit, so a surrogate pair arrives as two escapes; raw characters below 32 are rejected.
   */
  private String str() { StringBuilder b=new StringBuilder(); while(true) { char c=get(); if(c=='"') break; if(c=='\\') { c=get(); switch(c){case '"','\\','/'->{} case 'b'->c='\b'; case 'f'->c='\f'; case 'n'->c='\n'; case 'r'->c='\r'; case 't'->c='\t'; case 'u'->c=(char)Integer.parseInt(""+get()+get()+get()+get(),16); default->throw new IllegalArgumentException("Bad escape");} } else if(c<32) throw new IllegalArgumentException("Invalid character"); b.append(c); if(b.length()>1_000_000) throw new IllegalArgumentException("JSON string too long"); } return b.toString(); }
  /**
   * Any non-map value yields an empty map, so field on a list or null returns null rather than
   * throwing.
   */
  @SuppressWarnings("unchecked") static Map<String,Object> obj(Object o) { return o instanceof Map<?,?> m?(Map<String,Object>)m:Collections.emptyMap(); }
  static Object field(Object o,String key) { return obj(o).get(key); }
  /**
   * Like obj, list and string return an empty list or null for values of the wrong type.
   */
  static List<?> list(Object o) { return o instanceof List<?> l?l:Collections.emptyList(); }
  static String string(Object o) { return o instanceof String s?s:null; }
}
