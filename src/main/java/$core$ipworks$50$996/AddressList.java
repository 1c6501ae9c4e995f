package $core$ipworks$50$996;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The bare addresses of a comma-separated list: "Ann <a@x.test>, b@x.test" gives a@x.test, then
 * b@x.test. Commas inside quotes don't separate.
 */
public class AddressList implements Enumeration<String> {
  private final List<String> addresses = new ArrayList<>();
  private int next = 0;

  public AddressList(String list) {
    boolean quoted = false;
    for (int i = 0, start = 0; i <= list.length(); i++) {
      char c = i < list.length() ? list.charAt(i) : ',';
      if (c == '"') quoted = !quoted;
      else if (c == ',' && !quoted) {
        String s = list.substring(start, i);
        // Only the last '<' and the first '>' after it count: "x <a> <b>" gives b, and a piece
        // with no closing '>' is kept whole and trimmed.
        int open = s.lastIndexOf('<'), close = s.indexOf('>', open);
        s = (open >= 0 && close > open ? s.substring(open + 1, close) : s).trim();
        // Empty pieces, as from ",," or a trailing comma, are dropped.
        if (s.length() > 0) addresses.add(s);
        start = i + 1;
      }
    }
  }

  public boolean hasMoreElements() {return next < addresses.size();}
  public String nextElement() {return addresses.get(next++);}
}
