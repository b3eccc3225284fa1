// Stand-in of the host platform's class kd.bos.dts.check.address.DestinationCheckerFactory.
package kd.bos.dts.check.address;

public class DestinationCheckerFactory {
    public static DestinationChecker getChecker(String destinationType, String regions) {
        return new DestinationChecker(destinationType, regions);
    }
}
