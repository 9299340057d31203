/*
 * Equality and hash use the code only, so entries with the same code but different names match in
 * sets and maps.
 */
package ge;

/** An app function the account has enabled (e.g. "FuncMisAlarmas"), with the name the account gives it. */
public class FunctionEntry {

    private String code;
    private String name = "";

    public FunctionEntry(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Never returns null to callers: a null name reads as an empty string.
        return name == null ? "" : name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FunctionEntry && code != null && code.equals(((FunctionEntry) other).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
