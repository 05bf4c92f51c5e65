/*
 * Turns each method call inside a dependencies closure into a Distribution built from the call's
 * first argument and the stored url and token. Each Distribution is appended to the list the
 * caller passed in.
 */
package valbenia.plugin

class ValbeniaDependencies extends GroovyObjectSupport {

    private String url
    private String token
    private List<Distribution> dists

    ValbeniaDependencies(List<Distribution> dists, String url, String token) {
        this.dists = dists
        this.url = url
        this.token = token
    }

    /** Every method called inside the dependencies block registers a distribution. */
    @Override
    Object invokeMethod(String name, Object args) {
        add(name, args)
    }
    void add(String name,  Object args) {
        dists.add(new Distribution(url, token, args[0]))
    }
}
