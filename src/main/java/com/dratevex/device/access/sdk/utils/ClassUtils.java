/*
 * Finds types assignable to a given class within that class's package and builds instances of
 * those tagged with a matching ProtocolScope. getAll scans the package through ClassUtil and keeps
 * assignable classes other than supClass itself. getAllByScope takes that list, keeps classes
 * whose annotation value equals scopeType, and maps each class's simple name to a new instance.
 */
package com.dratevex.device.access.sdk.utils;

import com.dratevex.device.access.sdk.protocol.Protocol;
import com.dratevex.device.access.sdk.protocol.ProtocolScope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassUtils {
    private static final Logger log = LoggerFactory.getLogger(ClassUtils.class);



    public static Map<String, Protocol> getAllByScope(Class supClass,String scopeType){
        List<Class<?>> classList = getAll(supClass);
        Map<String, Protocol> map = new HashMap<>();
        classList.forEach(aClass -> {
            if (aClass.isAnnotationPresent(ProtocolScope.class)){
                ProtocolScope annotation = aClass.getAnnotation(ProtocolScope.class);
                if (annotation.value().equals(scopeType)){
                    // On a simple-name clash the first class put in the map stays and later ones
                    // are only logged, so which one survives depends on the iteration order of the
                    // scanned set.
                    if (map.containsKey(aClass.getSimpleName())){
                        log.error("repeated protocol, name:{}",aClass.getName());
                    }else {
                        try {
                            // Needs an accessible no-argument constructor; if construction fails,
                            // the error is logged and the class is left out of the map.
                            map.put(aClass.getSimpleName(), (Protocol) aClass.newInstance());
                        } catch (Exception e) {
                            log.error("instance e:{}",e.getMessage(),e);
                        }
                    }
                }
            }
        });
        return map;
    }

    /**
     * 根据接口或者父类获取实现类加列表
     * @param supClass
     * @return
     */
    public  static List<Class<?>> getAll(Class supClass){
        String aPackage = ClassUtil.getPackage(supClass);
        Set<Class<?>> classes = ClassUtil.scanPackage(aPackage);
        return classes.stream().filter(sonClass -> {
            // Comparing against supClass drops the queried type itself, so only its subtypes or
            // implementations remain.
            return ClassUtil.isAllAssignableFrom(new Class[]{supClass}, new Class[]{sonClass}) && sonClass!=supClass;
        }).collect(Collectors.toList());
    }
}
