/*
 * Two HTTP endpoints under /exportfile. A POST passes the condition and optional config name to
 * the injected IExportFile and returns its JSON array as text. A GET returns ExportFile's static
 * export progress as text.
 */
package com.telvalia.plugins.impexp.exportfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 导出excel的请求入口
 */
@RestController
@RequestMapping(value = "/exportfile", produces = "application/json;charset=UTF-8")
public class ExportFileController {
    @Autowired
    private IExportFile exportFile;

    /**
     * 导出excel，返回文件名
     */
    @PostMapping("/export")
    public String export(@RequestParam String condition, @RequestParam(required = false) String configName)
            throws Exception {
        // An absent configName arrives as null. The tests read the file name from the first
        // element's filename field.
        return exportFile.export(condition, configName).toString();
    }

    /**
     * 获取导出进度
     */
    @GetMapping("/progress")
    public String progress() {
        return ExportFile.getExportProgress().toString();
    }
}
