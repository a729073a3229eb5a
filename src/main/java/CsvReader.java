/**
 * Splits byte data, decoded with the platform charset, into lines and splits each line into
 * comma-separated fields. Call setData first; each readLine then fills fields and fieldCount for
 * getField and getIntField. Lines end at '\n', and '\r' and tab characters are dropped. "a,,b"
 * gives "a", "" and "b" (count 3), while "a,b," gives a count of 2 because a trailing empty field
 * is not stored. A line with more fields than the constructor's slots yields a count of arr.length
 * + 1.
 */
public final class CsvReader {

    public int pos;
    public char[] chars;
    public String line;
    public String[] fields;
    public int fieldCount;

    public CsvReader(int fieldCount) {
        fields = new String[fieldCount];
    }

    public final void setData(byte[] data) {
        pos = 0;
        chars = new String(data).toCharArray();
    }

    public final boolean readLine() {
        line = "";
        if (pos >= chars.length) {
            fieldCount = 0;
            return false;
        }
        char c;
        while (pos < chars.length && (c = chars[pos++]) != '\n') {
            if (c != '\r' && c != '\t') {
                line = line + c;
            }
        }
        fieldCount = split(line, ",", fields);
        return true;
    }

    public static final int split(String str, String delim, String[] arr) {
        int ct = 0;
        int e = 0;
        int s = 0;
        try {
            for (; e < str.length() && s < str.length(); ) {
                if ((e = str.indexOf(delim, s)) < 0) {
                    e = str.length();
                }
                arr[ct++] = str.substring(s, e);
                s = e + 1;
            }
            return ct;
        } catch (Exception ex) {
            return arr.length + 1;
        }
    }

    public final String getField(int num) {
        return fields[num];
    }

    public final int getIntField(int num, int base) {
        return Integer.parseInt(getField(num).trim(), base);
    }
}
