package cn.m4399.ad.api;

/**
 * How a shown ad may be closed.
 */
public interface AdCloseMode {

    /**
     * @return true when the ad may be closed at once, without asking while its countdown runs
     */
    boolean immediateClosable();

    /**
     * The answer is fixed when the mode is made.
     */
    class VideoCloseMode implements AdCloseMode {
        private final boolean immediateClosable;

        public VideoCloseMode(boolean immediateClosable) {
            this.immediateClosable = immediateClosable;
        }

        @Override
        public boolean immediateClosable() {
            return immediateClosable;
        }
    }
}
