/*
 * Starts a Spring container for the environment and tenant given as the first two arguments,
 * prints the module map, then looks up each further argument as a logic resource and prints its
 * JSON parameters and source. Before scanning the mapper package, the container gets the
 * application info and a cloud config proxy that reads the classpath folder liuli. A
 * ServiceException from a lookup prints its code and message, and the loop goes on.
 */
package com.af.v4.system.common.resource.example;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.liuli.FileLiuLiConfigServiceProxy;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：按参数给定的环境与租户启动容器，打印模块表，再逐个查询资源
 * <p>
 * 参数：ENV TENANT ALIAS...；云配置取自类路径下的liuli目录
 */
public class ResourceExample {

    public static void main(String[] args) {
        // EnvType.valueOf throws IllegalArgumentException for any name but LOCAL or PROD, and
        // fewer than two arguments throw ArrayIndexOutOfBoundsException.
        ApplicationService applicationService = new ApplicationService(EnvType.valueOf(args[0]), args[1]);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(ApplicationService.class, () -> applicationService);
            context.registerBean(ILiuLiConfigServiceProxy.class, () -> new FileLiuLiConfigServiceProxy("liuli"));
            context.scan("com.af.v4.system.common.resource.mapper");
            context.refresh();
            System.out.println("模块：" + context.getBean(ModuleMapper.class).getMap());
            LogicMapper mapper = context.getBean(LogicMapper.class);
            for (int i = 2; i < args.length; i++) {
                System.out.println("== " + args[i]);
                try {
                    AbstractResourceMapper.CommonResource resource = mapper.getResource(args[i]);
                    System.out.println(resource.getJsonParams());
                    System.out.println(resource.getSource());
                } catch (ServiceException e) {
                    System.out.println("[" + e.getCode() + "] " + e.getMessage());
                }
            }
        }
    }
}
