/*
 * Checks that HelloResponseMapper turns a JSON null "configs" into the shared DownstreamConfig.Nil
 * instance rather than null or an error.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import com.google.gson.JsonParser;

import org.junit.Test;

public class HelloResponseMapperTest {

    @Test
    public void nullConfigsFallBackToNil() {
        HelloResponse hello = new HelloResponseMapper(null).map(JsonParser.parseString(
                "{\"player\": {\"isGdprApplicable\": true}, \"networks\": [{\"networkId\": 1}], \"configs\": null}").getAsJsonObject()).getValue();
        assertSame(DownstreamConfig.Nil, hello.getDownStreamConfig());
    }
}
