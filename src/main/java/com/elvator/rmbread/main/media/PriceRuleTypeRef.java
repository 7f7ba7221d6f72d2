/*
 * Lets fastjson parse the price-rule response as DataResponse<String> despite erasure.
 */
package com.elvator.rmbread.main.media;

import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;

class PriceRuleTypeRef extends TypeReference<DataResponse<String>> {
}
