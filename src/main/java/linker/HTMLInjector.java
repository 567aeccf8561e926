/*
 * Rewrites an HTML page so that it links one stylesheet header, and returns the new text. The
 * constructor loads the whole file into HTML. injectAndRetrieve then picks one edit based on which
 * tags TagPattern finds, and each edit rebuilds HTML from the substrings around a split index or a
 * match. The inserted link always carries the marker comment, so a later run finds it with LINK
 * and replaces it instead of adding a second one.
 */
package linker;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import static java.lang.System.lineSeparator;
import static linker.CLIArgument.VERBOSE;
import static linker.TagPattern.HEAD;
import static linker.TagPattern.LINK;

public class HTMLInjector{
    private String HTML;
    private final Path CSS_HEADER_PATH;

    /**
     * Shared between injectAndRetrieve and replaceHeader: replaceHeader reads the span of the last
     * successful LINK find, so it must run only right after that find.
     */
    Matcher matcher;

    public HTMLInjector(Path htmlFilePath, Path CSS_HEADER_PATH) throws IOException{
        // Joining with the line separator drops any trailing line break the file had.
        HTML = Files
                .lines(htmlFilePath)
                .collect(Collectors.joining(lineSeparator()));
        this.CSS_HEADER_PATH = CSS_HEADER_PATH;
    }

    private Matcher match(TagPattern p){
        return p.getMatcher(HTML);
    }

    public String injectAndRetrieve(){
        int splitIndex;

        // Example: with <html> and <head> but no marker, splitIndex ends just after <head> and the
        // link is inserted there; without <head>, a whole head goes right after <html>; without
        // <html>, a full default page is appended at the end.
        matcher = match(TagPattern.HTML);
        if(matcher.find()){
            splitIndex = matcher.end();
            matcher = match(HEAD);
            if(matcher.find()){
                splitIndex = matcher.end();
                matcher = match(LINK);
                if(matcher.find())
                    replaceHeader();
                else
                    injectHeader(splitIndex);
            }else{
                injectHeadTag(splitIndex);
            }
        }else{
            injectHTMLTag();
        }

        return HTML;
    }

    private void injectHeadTag(int splitIndex){
        if(Linker.ARGS.contains(VERBOSE))
            System.out.println("injecting head tag");
        HTML = inject(splitIndex, this::defaultHead);
    }

    private void replaceHeader(){
        if(Linker.ARGS.contains(VERBOSE))
            System.out.println("replacing css header");
        HTML = replace(matcher, this::defaultLink);
    }

    private void injectHeader(int splitIndex){
        if(Linker.ARGS.contains(VERBOSE))
            System.out.println("injecting css header");
        HTML = inject(splitIndex, this::defaultLink);
    }

    private void injectHTMLTag(){
        if(Linker.ARGS.contains(VERBOSE))
            System.out.println("injecting html tag");
        HTML = inject(HTML.length(), this::defaultPage);
    }

    private String replace(Matcher matcher, Function<Path, String> content){
        return HTML.substring(0, matcher.start())
                + content.apply(CSS_HEADER_PATH)
                + HTML.substring(matcher.end());
    }

    private String inject(int index, Function<Path, String> content){
        // Clamping keeps both substring calls in range, and the content goes on a new line after
        // the split point.
        return HTML.substring(0, Math.max(0, index))
                + lineSeparator()
                + content.apply(CSS_HEADER_PATH)
                + HTML.substring(Math.min(HTML.length(), index));
    }

    private String defaultPage(Path header){
        return """
            <!-- linker default html insert -->
            <!DOCTYPE html>
            <html lang="en">
                %h
                <body>
                </body>
            </html>""".replace("%h", defaultHead(header));
    }

    private String defaultHead(Path header){
        return """
            <!-- linker default head insert -->
                <head>
                    %l
                    <meta charset="utf-8"/>
                    <title></title>
                </head>""".replace("%l", defaultLink(header));
    }

    /**
     * Path separators become "/", so a Windows path such as ..\styles\a\header.css is written as
     * ../styles/a/header.css.
     */
    private String defaultLink(Path header){
        return """
            <!-- linker css header insert -->
                    <link rel="stylesheet" href="%l"/>"""
                .replace("%l", header.toString().replace(FileSystems.getDefault().getSeparator(), "/"));
    }
}
