package example;

import org.osoa.sca.annotations.Reference;
import org.osoa.sca.annotations.Service;

/** An SCA component that calls the Tuxedo service through its reference TOUPPER. */
@Service(Caller.class)
public class CallerImpl implements Caller {

    @Reference(name = "TOUPPER")
    protected ToUpper toUpper;

    /**
     * Passes the text through unchanged, and any failure of the reference reaches the caller.
     */
    public String call(String text) {
        return toUpper.toUpper(text);
    }
}
