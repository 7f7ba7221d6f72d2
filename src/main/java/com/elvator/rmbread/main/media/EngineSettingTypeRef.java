/*
 * Lets fastjson parse the engine-setting response as DataResponse<String> despite erasure.
 */
package com.elvator.rmbread.main.media;

import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;

class EngineSettingTypeRef extends TypeReference<DataResponse<String>> {
}
