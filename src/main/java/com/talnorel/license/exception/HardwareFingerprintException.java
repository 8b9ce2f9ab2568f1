/*
 * Defines a checked exception for hardware fingerprint failures, so callers such as
 * ILicenseService.getHardwareId must declare or catch it. Three nested subclasses tag the failure
 * by environment by prefixing the given message with a fixed platform label, and their
 * two-argument constructors keep the underlying cause for stack traces.
 */
package com.talnorel.license.exception;

/**
 * 获取硬件指纹异常
 * 当硬件指纹生成过程中发生错误时抛出此异常
 */
public class HardwareFingerprintException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareFingerprintException(String message) {
        super(message);
    }

    public HardwareFingerprintException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Windows平台硬件信息获取异常
     */
    public static class WindowsHardwareException extends HardwareFingerprintException {

        private static final long serialVersionUID = 1L;

        public WindowsHardwareException(String message) {
            // The prefix is added here, so callers pass only the detail text; given timeout, the
            // final message is the Windows label, a colon and timeout.
            super("Windows硬件信息获取失败: " + message);
        }

        public WindowsHardwareException(String message, Throwable cause) {
            super("Windows硬件信息获取失败: " + message, cause);
        }
    }

    /**
     * Linux平台硬件信息获取异常
     */
    public static class LinuxHardwareException extends HardwareFingerprintException {

        private static final long serialVersionUID = 1L;

        public LinuxHardwareException(String message) {
            super("Linux硬件信息获取失败: " + message);
        }

        public LinuxHardwareException(String message, Throwable cause) {
            super("Linux硬件信息获取失败: " + message, cause);
        }
    }

    /**
     * Docker环境硬件信息获取异常
     */
    public static class DockerHardwareException extends HardwareFingerprintException {

        private static final long serialVersionUID = 1L;

        public DockerHardwareException(String message) {
            super("Docker硬件信息获取失败: " + message);
        }

        public DockerHardwareException(String message, Throwable cause) {
            super("Docker硬件信息获取失败: " + message, cause);
        }
    }
}
