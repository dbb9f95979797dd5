package weblogic.common;

/*
 * Stand-in for the server's completion request: where a store operation leaves its result.
 * The stand-in store completes its operations before returning, so the result is there at once.
 */
public class CompletionRequest {

    private Object _result;

    public void setResult(Object result) {
        _result = result;
    }

    /**
     * The operation's result.
     */
    public Object getResult() throws Throwable {
        return _result;
    }
}
