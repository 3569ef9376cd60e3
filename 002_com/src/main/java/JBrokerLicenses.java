/*
 * Subclass of Licenses that adds no members of its own.
 */
import com.syrorio.jbroker.util.Licenses;

public class JBrokerLicenses extends Licenses {
}
