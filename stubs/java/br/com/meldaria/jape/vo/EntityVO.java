// Stand-in for the ERP platform's value object type.
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
