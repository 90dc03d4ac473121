package cn.uc.platform;

import cn.uc.application.app.WebClient;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class ZUCContentHandler {
    ////////////////////////////////////////////////////////////////////////////////
    /* 类变量 */
    private static Class webClientClass;

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * 通过指定路径的文件开启相应的服务
     *
     * @param fileUrl String
     */
    public static boolean invokeFile(String fileUrl) {
        try {
            Registry registry;
            String url = "file://" + fileUrl;

            // The WebClient Class is resolved by name on the first call and kept in
            // webClientClass, so later calls skip the lookup.
            registry = Registry.getRegistry((webClientClass == null ?
                    (webClientClass = ZUCContentHandler.loadClass("cn.uc.application.app.WebClient")) : webClientClass).getName());

            // 启动指定程序
            registry.invoke(new Invocation(url));

            return true;
        } catch (Exception e) {
            // 执行失败
            return false;
        }
    }

    /**
     * 调用 平台程序 来打开指定的URL
     *
     * @param url String
     */
    public static boolean requestPlatform(String url) {
        String fullUrl = "file://" + url;

        // If no WebClient has been constructed yet, instance is null and the resulting exception
        // makes this return false.
        try {
            // 请求平台打开该文件
            WebClient.instance.platformRequest(fullUrl);

            // 执行成功
            return true;
        } catch (Exception e) {
            // 执行失败
            return false;
        }
    }

    /**
     * 加载指定名称的Class
     *
     * @param className String
     * @return Class 返回新的Class
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // NoClassDefFoundError is an Error, so invokeFile's catch (Exception) does not catch
            // it and it propagates to the caller.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
