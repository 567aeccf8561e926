/*
 * Precompiled regular expressions that HTMLInjector uses to find the html tag, the head tag and
 * its own marked stylesheet link; (?s) lets that link span lines.
 */
package linker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum TagPattern{
    // full html tag
    HTML("<html.*?>"),
    // full head tag
    HEAD("<head.*?>"),
    // css header
    LINK("(?s)<!-- linker css header insert -->.*?<link rel=\"stylesheet\".*?>");

    public final Pattern PATTERN;

    TagPattern(String pattern){
        PATTERN = Pattern.compile(pattern);
    }

    public Matcher getMatcher(String s){
        return PATTERN.matcher(s);
    }
}
